/*
 * Holds one request as Realm columns: a numeric id, its time, the URL, the body as text and the
 * method as its name. Each field is private and is read and written only through its getter and
 * setter.
 */
package cz.jalnenia.apihandler;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Stored form of a queued request.
 */
public class RequestData extends RealmObject {

    private long id;
    private Date time;
    private String url;
    private String data;
    private String method;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public Date getTime() { return time; }
    public void setTime(Date time) { this.time = time; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
}
