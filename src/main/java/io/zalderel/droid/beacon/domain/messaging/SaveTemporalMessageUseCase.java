/*
 * Stores one message in the temporary message store. PostTemporalMessageUseCase later lists it,
 * posts it, and moves it to the regular message store once the server returns a message.
 */
package io.zalderel.droid.beacon.domain.messaging;

import io.zalderel.droid.beacon.data.db.TempMessageDBManager;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.Message;

import rx.Observable;

public class SaveTemporalMessageUseCase implements UseCase<Message> {

    private Message message;
    private TempMessageDBManager dbManager;

    public SaveTemporalMessageUseCase(Message message){
        this.dbManager = new TempMessageDBManager();
        this.message= message;
    }

    @Override
    public Observable<Message> execute() {
        return this.dbManager.save(this.message);
    }
}
