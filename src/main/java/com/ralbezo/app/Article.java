/*
 * Holds one news article (link, headline, publisher, optional image link and publish date). It is
 * created only by the static JSON parser and read through getters afterwards. The class is
 * Serializable, and every field type is serializable too.
 */
package com.ralbezo.app;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Serializable {

    private String url;
    private String title;
    private Date publishDate;
    private String image_url;
    private String publisher;

    /**
     * Private, so the only way to get an Article is parseJsonToArticle, which fills every field.
     */
    private Article() {}

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getPublisher() {
        return publisher;
    }

    /**
     * Builds an Article from one JSON object. A missing "image_url" gives "", meaning no image. If
     * another key is missing, the JSONException is printed and null is returned.
     */
    public static Article parseJsonToArticle(JSONObject articleJson) {
        Article parsedArticle = new Article();
        try {
            parsedArticle.url = articleJson.getString("url");
            parsedArticle.title = articleJson.getString("headline");
            parsedArticle.publisher = articleJson.getString("publisher");
            parsedArticle.image_url = articleJson.optString("image_url");

            // The key holds seconds since the epoch as a string, while Date wants milliseconds, so
            // 1400000000 becomes 1400000000000.
            long timestamp = Long.parseLong(articleJson.getString("unix_timestamp(timestamp)"));
            parsedArticle.publishDate = new Date(timestamp * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return parsedArticle;
    }
}
