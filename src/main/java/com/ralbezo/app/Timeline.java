/*
 * Parses one story from the server's JSON into a Timeline. It reads the basic attributes, a start
 * and end date from Unix-second timestamps, and the list of articles. For stories of type
 * "summary" it also reads the list of summary units. The cover image is the first non-empty image
 * URL among the articles, or failing that among the summary units. The raw JSON string is kept as
 * well.
 */
package com.ralbezo.app;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Timeline implements Serializable {

    private int id;
    private String type;
    private String title;
    private String image_url;
    private String jsonString;
    private Date startDate;
    private Date endDate;
    private ArrayList<Article> articles;
    private ArrayList<SummaryUnit> summaryUnits;

    private Timeline() {

    }

    public Date getEndDate() {
        return endDate;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getImage_url() {
        return image_url;
    }


    public ArrayList<Article> getArticles() {
        return articles;
    }

    public ArrayList<SummaryUnit> getSummaryUnits() {
        return summaryUnits;
    }

    public String getJsonString() {
        return jsonString;
    }

    public static Timeline parseJsonToTimeline(JSONObject timelineJson) {
        Timeline parsedTimeline = new Timeline();
        // The raw JSON is stored before parsing, so it is present even if parsing stops part way.
        parsedTimeline.jsonString = timelineJson.toString();
        parsedTimeline.image_url = "";

        try {
        //  Fetch Basic Attributes
            parsedTimeline.id = Integer.parseInt(timelineJson.getString("id"));
            parsedTimeline.type = timelineJson.getString("story_type");
            parsedTimeline.title = timelineJson.getString("title");

        //  Article Date
            long startTimestamp = Long.parseLong(timelineJson.getString("min(unix_timestamp(article.timestamp))"));
            // The server sends seconds and Date takes milliseconds, so 1500000000 becomes
            // 1500000000000.
            parsedTimeline.startDate = new Date(startTimestamp * 1000);

            long endTimestamp = Long.parseLong(timelineJson.getString("max(unix_timestamp(article.timestamp))"));
            parsedTimeline.endDate = new Date(endTimestamp * 1000);

        //  Parse All Relevant Articles
            parsedTimeline.articles = new ArrayList<>();

            JSONArray articleList = timelineJson.getJSONArray("article_list");
            // This set only tracks image URLs for choosing the cover; every parsed article is still
            // added.
            HashSet<String> timelineImages = new HashSet<>();

            for(int i = 0; i < articleList.length(); i++) {
                JSONObject articleJson = articleList.getJSONObject(i);
                Article parsedArticle = Article.parseJsonToArticle(articleJson);
                // An article with a missing key is left out
                if(parsedArticle == null) {
                    continue;
                }

                // Only the first non-empty URL becomes the cover, because later ones find
                // image_url already set. The set just skips URLs seen before.
                if(!parsedArticle.getImage_url().isEmpty() && !timelineImages.contains(parsedArticle.getImage_url())) {
                    if(parsedTimeline.image_url.isEmpty()) {
                        parsedTimeline.image_url = parsedArticle.getImage_url();
                    }
                    timelineImages.add(parsedArticle.getImage_url());
                }

                parsedTimeline.articles.add(parsedArticle);
            }

            // Stories of any other type keep this empty list.
            parsedTimeline.summaryUnits = new ArrayList<>();

            if(parsedTimeline.type.equals("summary")) {
                JSONArray summaryUnitList = timelineJson.getJSONArray("summary");
                HashSet<String> summaryImages = new HashSet<>();

                for(int i = 0; i < summaryUnitList.length(); i++) {
                    JSONObject summaryUnitJson = summaryUnitList.getJSONObject(i);
                    SummaryUnit parsedSummaryUnit = SummaryUnit.parseJsonToSummaryUnit(summaryUnitJson);

                    if(!parsedSummaryUnit.getImage_url().isEmpty() && !summaryImages.contains(parsedSummaryUnit.getImage_url())) {
                        if(parsedTimeline.image_url.isEmpty()) {
                            // A summary image becomes the cover only when no article had one.
                            parsedTimeline.image_url = parsedSummaryUnit.getImage_url();
                        }
                        summaryImages.add(parsedSummaryUnit.getImage_url());
                    }

                    parsedTimeline.summaryUnits.add(parsedSummaryUnit);
                }
            }
        }
        catch (JSONException e) {
            // A missing key stops parsing there, and the timeline is returned as far as it got.
            // Fields not yet set keep their defaults: when "id" is missing, id stays zero and the
            // articles list stays null. A non-numeric id or timestamp throws
            // NumberFormatException, which this catch does not handle, so it reaches the caller.
            e.printStackTrace();
        }

        return parsedTimeline;
    }
}
