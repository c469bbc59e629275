/*
 * Plain holder for the fields of one push message, matching the columns of push_table. String
 * fields start empty and category, function and jump start at -1, so unset values never read as
 * null.
 */
package com.ali.babasecurity.privacyknight.app.push;

public final class PushMessageEntity {
    public String messageId = "";
    public String title = "";
    public String ticker = "";
    public String text = "";
    public String url = "";
    public int category = -1;
    public int function = -1;
    public int jump = -1;
    public String toPage = "";
    public String image1 = "";
    public String image2 = "";
    public String image3 = "";
    public int hasPublished = 0;

    @Override
    public final String toString() {
        // Quoting the string fields makes empty ones visible, for example title='' rather than a
        // blank.
        return "PushMessageEntity{messageId='" + this.messageId + "', title='" + this.title + "', ticker='"
                + this.ticker + "', text='" + this.text + "', url='" + this.url + "', category=" + this.category
                + ", function=" + this.function + ", jump=" + this.jump + ", toPage='" + this.toPage + "', image1='"
                + this.image1 + "', image2='" + this.image2 + "', image3='" + this.image3 + "', hasPublished="
                + this.hasPublished + '}';
    }
}
