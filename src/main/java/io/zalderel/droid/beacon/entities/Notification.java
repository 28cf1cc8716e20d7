/*
 * Plain row record for a chat notification; getLine joins the sender name and the message text
 * with three spaces.
 */
package io.zalderel.droid.beacon.entities;

public class Notification extends Table {

    public String chatId;
    public String message;
    public String name;
    public String messageId;
    public double timestamp;


    public String getLine() {
        return name + "   " + message;
    }

}
