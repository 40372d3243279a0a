/*
 * Mutable record holding a book ordination, chapter and versicle range, together with message,
 * preacher, church id, public type, sync flag and sent date. Instances come from an empty
 * constructor, a reference constructor that also stamps the current day, or a JSON constructor
 * that reads snake_case keys. When built from JSON, localId is forced to 0 and synced keeps its
 * false default. updateReferences rewrites only the four reference fields and leaves the rest
 * untouched.
 */
package obtalio.github.relatorioccb.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Word {
    private int localId;
    private int id;
    private int churchId;
    private int bookOrdination;
    private int chapter;
    private int versicleFrom;
    private int versicleTo;
    private String message;
    private String preacher;
    /**
     * Objects built by the two non-JSON constructors keep 1 here until setPublicType is called.
     */
    private int publicType = 1;
    /**
     * Changed only through setSynced; every constructor leaves it false.
     */
    private boolean synced = false;
    private String sentDate;

    public Word() {
    }

    public Word(int bookOrdination, int chapter, int versicleFrom, int versicleTo) {
        this.bookOrdination = bookOrdination;
        this.chapter = chapter;
        this.versicleFrom = versicleFrom;
        this.versicleTo = versicleTo;
        // SimpleDateFormat uses the default time zone and locale, so the stored text is the
        // creation day as two-digit day, month and year joined by slashes, as the device sees it.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        this.sentDate = sdf.format(new Date());
    }

    /**
     * Every key read here must be present with a compatible type; otherwise org.json throws
     * JSONException and no Word is produced. message, preacher and sent_date are taken as text.
     */
    public Word(JSONObject json) throws JSONException {
        // The JSON carries no local id, so it is reset to 0 here.
        localId = 0;
        id = json.getInt("id");
        churchId = json.getInt("church_id");
        bookOrdination = json.getInt("book_ordination");
        chapter = json.getInt("chapter");
        versicleFrom = json.getInt("versicle_from");
        versicleTo = json.getInt("versicle_to");
        message = json.getString("message");
        preacher = json.getString("preacher");
        publicType = json.getInt("public_type");
        sentDate = json.getString("sent_date");

        // A preacher held as the literal text "null" becomes an empty string, so objects built
        // here never return that word from getPreacher.
        if (!preacher.isEmpty()) {
            if (preacher.equals("null")) preacher = "";
        }
    }

    /**
     * Rewrites only the four reference fields, leaving id, message, preacher, sentDate and sync
     * state as they were.
     */
    public void updateReferences(int bookOrdination, int chapter, int versicleFrom, int versicleTo) {
        this.bookOrdination = bookOrdination;
        this.chapter = chapter;
        this.versicleFrom = versicleFrom;
        this.versicleTo = versicleTo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getVersicleFrom() {
        return versicleFrom;
    }

    public void setVersicleFrom(int versicleFrom) {
        this.versicleFrom = versicleFrom;
    }

    public int getVersicleTo() {
        return versicleTo;
    }

    public void setVersicleTo(int versicleTo) {
        this.versicleTo = versicleTo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPreacher() {
        return preacher;
    }

    public void setPreacher(String preacher) {
        this.preacher = preacher;
    }

    public int getChurchId() {
        return churchId;
    }

    public void setChurchId(int churchId) {
        this.churchId = churchId;
    }

    public int getPublicType() {
        return publicType;
    }

    public void setPublicType(int publicType) {
        this.publicType = publicType;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public int getBookOrdination() {
        return bookOrdination;
    }

    public void setBookOrdination(int bookOrdination) {
        this.bookOrdination = bookOrdination;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public String getSentDate() {
        return sentDate;
    }

    public void setSentDate(String sentDate) {
        this.sentDate = sentDate;
    }
}
