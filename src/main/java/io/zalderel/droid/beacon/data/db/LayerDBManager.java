/*
 * Stores and lists map layers in the "layers" table, wrapping each operation in an RxJava
 * Observable that does its work when subscribed. saveLayer and saveLayers both go through
 * createLayer, which upserts with replace-on-conflict and writes the resulting row id back onto
 * the Layer object. listLayers maps each row back into a new Layer.
 */
package io.zalderel.droid.beacon.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.zalderel.droid.beacon.base.BeaconApp;
import io.zalderel.droid.beacon.entities.Layer;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class LayerDBManager {

    /**
     * Emits the same instance that was passed in, now carrying its row id.
     */
    public Observable<Layer> saveLayer(Layer layer) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            try {
                Layer entity = createLayer(db, layer);
                subscriber.onNext(entity);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Saves the layers in one transaction, so a reader of the table sees none of them or all.
     */
    public Observable<List<Layer>> saveLayers(List<Layer> layers) {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getWritableDatabase();
            // The transaction begins before the try, so the endTransaction in finally always pairs
            // with a transaction that was started.
            db.beginTransaction();
            try {
                for (Layer layer : layers) {
                    createLayer(db, layer);
                }
                // If any createLayer throws, this line is skipped and endTransaction rolls back
                // every insert in the batch.
                db.setTransactionSuccessful();
                // Emits the input list, and each of its elements has had its id set by
                // createLayer.
                subscriber.onNext(layers);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                db.endTransaction();
                subscriber.onCompleted();
            }
        });
    }

    public Observable<List<Layer>> listLayers() {
        return Observable.create(subscriber -> {
            SQLiteDatabase db = BeaconApp.get().getDatabaseHelper().getReadableDatabase();
            try {
                List<Layer> layers = selectLayers(db);
                subscriber.onNext(layers);
            } catch (Exception pe) {
                subscriber.onError(pe);
            } finally {
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Under CONFLICT_REPLACE a conflicting row is removed and a fresh one inserted, so the id set
     * here is the new row id, or -1 if the insert failed without throwing.
     */
    private Layer createLayer(SQLiteDatabase db, Layer layer) {
        ContentValues values = new ContentValues();

        values.put("layer_id", layer.layerId);
        values.put("name", layer.name);
        values.put("type", layer.type);

        long id = db.insertWithOnConflict("layers",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);

        layer.setId(id);

        return layer;
    }

    /**
     * There is no ORDER BY, so rows come back in whatever order SQLite scans them; an empty table
     * yields an empty list.
     */
    private List<Layer> selectLayers(SQLiteDatabase db) {
        String q = "SELECT * FROM layers";
        Cursor cur = db.rawQuery(q, null);
        List<Layer> layers = new ArrayList<Layer>();
        while (cur != null && cur.moveToNext()) {
            Layer layer = new Layer();
            layer.setId(cur.getLong(cur.getColumnIndex("id")));

            layer.layerId = cur.getString(cur.getColumnIndex("layer_id"));
            layer.name = cur.getString(cur.getColumnIndex("name"));
            layer.type = cur.getString(cur.getColumnIndex("type"));

            layers.add(layer);
        }
        cur.close();
        return layers;
    }

}
