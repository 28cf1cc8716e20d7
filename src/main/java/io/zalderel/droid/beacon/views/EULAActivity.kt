/*
 * Shows the end-user terms: the raw eula resource is read as text on an IO thread through an
 * RxJava Observable, and the result is rendered as HTML in the eula_content view on the main
 * thread.
 */
package io.zalderel.droid.beacon.views

import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import io.zalderel.droid.beacon.R
import io.zalderel.droid.beacon.base.BaseActivity
import io.zalderel.droid.beacon.base.util.Utils
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class EULAActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eula)
        initContent()
    }

    private fun initContent() {
        // subscribeOn moves the file read in loadTerms onto the IO scheduler, and observeOn brings
        // the result back to the main thread, where showTerms may touch the view.
        loadTerms()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { terms -> showTerms(terms) }
    }

    private fun showTerms(content : String) {
        val view = findViewById<AppCompatTextView>(R.id.eula_content)
        view.text = Utils.fromHtml(content)
    }

    private fun loadTerms(): Observable<String> {
        // The read runs inside the OnSubscribe lambda, so nothing is read until initContent
        // subscribes.
        return Observable.create(
            Observable.OnSubscribe<String> {
                try {
                    val data = Utils.readRawTextFile(this, R.raw.eula)
                    it.onNext(data)
                }catch (e : Exception) {
                    it.onError(e)
                }finally {
                    it.onCompleted()
                }
            }
        )
    }
}
