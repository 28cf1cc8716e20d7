/*
 * Loads and sends chat messages through RxJava use cases. getMessages reads a page from the local
 * database and, when that read fails or yields nothing, falls back to syncMessages, which fetches
 * the same page from the API. postMessage sends the text to the API; if that fails, it stores the
 * text locally as a temporal message and schedules a background sync work.
 */
package io.zalderel.droid.beacon.viewmodel;

import io.zalderel.droid.beacon.domain.messaging.FetchAPIMessagesUseCase;
import io.zalderel.droid.beacon.domain.messaging.FetchDBMessagesUseCase;
import io.zalderel.droid.beacon.domain.messaging.PostMessageUseCase;
import io.zalderel.droid.beacon.domain.messaging.SaveTemporalMessageUseCase;
import io.zalderel.droid.beacon.entities.Message;
import io.zalderel.droid.beacon.workers.WorkScheduler;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class ConversationViewModel {
  private static final String TAG = "ConversationViewModel";

  public Observable<List<Message>> getMessages(String userId, String chatId, int page,
                                               int length) {
    FetchDBMessagesUseCase dbMessagesUseCase = new FetchDBMessagesUseCase(chatId);
    dbMessagesUseCase.setPage(page);
    dbMessagesUseCase.setSize(length);

    return dbMessagesUseCase
      .execute()
      .onErrorReturn(throwable -> null)
      .flatMap(messages -> {
        if (messages == null || messages.isEmpty()) {
          return syncMessages(userId, chatId, page, length);
        } else {
          return Observable.just(messages);
        }
      });
  }

  /**
   * Page and length are passed to the API use case unchanged, so a fallback from getMessages asks
   * for the same page the database was asked for.
   */
  public Observable<List<Message>> syncMessages(String userId, String chatId, int page,
                                                int length) {
    FetchAPIMessagesUseCase apiMessagesUseCase = new FetchAPIMessagesUseCase(userId, chatId);
    apiMessagesUseCase.setPage(page);
    apiMessagesUseCase.setSize(length);
    return apiMessagesUseCase.execute();
  }

  public Observable<Message> postMessage(String userId, String chatId, List<String>
    recipients, String message) {
    return new PostMessageUseCase(
      userId, chatId, recipients, message)
      .execute()
      .onErrorReturn(throwable -> null)
      .flatMap(new Func1<Message, Observable<Message>>() {
        @Override
        public Observable<Message> call(Message posted) {
          if (posted != null) {
            return Observable.just(posted);
          } else {
            return saveTemporalMessage(userId, chatId, message)
              .doOnNext(new Action1<Message>() {
                @Override
                public void call(Message saved) {
                  // on error schedule a work to submit message
                  WorkScheduler.scheduleSyncMessagesWork();
                }
              });
          }
        }
      });
  }

  private Observable<Message> saveTemporalMessage(String userId, String chatId, String message) {
    Message msg = new Message();
    msg.authorId = userId;
    msg.chatId = chatId;
    msg.message = message;
    // Timestamp is in whole seconds, truncated by integer division, so 12,345 ms becomes 12.
    msg.timestamp = (System.currentTimeMillis() / 1000L);
    //save temporal message
    return new SaveTemporalMessageUseCase(msg).execute();
  }
}
