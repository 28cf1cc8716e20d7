/*
 * Retrieves the document list from the document client without parameters and returns the client's
 * observable unchanged.
 */
package io.zalderel.droid.beacon.domain.other;

import io.zalderel.droid.beacon.data.cloud.client.DocumentClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Document;

import java.util.List;

import rx.Observable;

public class FetchDocumentsUseCase implements UseCase<List<Document>>{

    private DocumentClient client = new DocumentClient();

    @Override
    public Observable<List<Document>> execute() {

        // No caching or storage happens here.
        return client.getDocuments();

    }
}
