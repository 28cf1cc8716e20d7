package io.zalderel.droid.beacon.backend;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * The network of the device that the tests and the start stand in for: only this machine answers. Calls to any
 * other host (Branch, Firebase, static map images) go to a closed local port instead of out of the machine.
 */
public class OnlyThisMachine extends ProxySelector {

    public static void install() {
        ProxySelector.setDefault(new OnlyThisMachine());
    }

    @Override
    public List<Proxy> select(URI uri) {
        return "127.0.0.1".equals(uri.getHost()) ? List.of(Proxy.NO_PROXY)
                : List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
    }
}
