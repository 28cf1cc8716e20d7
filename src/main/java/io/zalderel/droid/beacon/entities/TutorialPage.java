/*
 * Plain holder for one tutorial page: a background resource id, a title and the content text.
 */
package io.zalderel.droid.beacon.entities;

public class TutorialPage {

    public int bgRes;
    public String title;
    public String content;

    public TutorialPage(int bg, String title, String content){
        this.bgRes = bg;
        this.title = title;
        this.content = content;

    }

}
