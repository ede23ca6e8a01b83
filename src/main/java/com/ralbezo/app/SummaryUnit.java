/*
 * Holds one summary point, made of text and an optional image URL, and builds it from a JSON
 * object.
 */
package com.ralbezo.app;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryUnit implements Serializable {

    private String text;
    private String image_url;

    private SummaryUnit() {

    }

    public SummaryUnit(String image, String txt){
        image_url=image;
        text=txt;
    }

    public String getText() {
        return text;
    }

    public String getImage_url() {
        return image_url;
    }

    public static SummaryUnit parseJsonToSummaryUnit(JSONObject summaryUnitJson) {
        // Starting from empty strings means a unit built from bad JSON never holds null fields.
        SummaryUnit parsedSummaryUnit = new SummaryUnit("", "");

        // text is read first, so if "text" is missing the exception skips the image too and both
        // fields stay "".
        try {
        //  Text
            parsedSummaryUnit.text = summaryUnitJson.getString("text");
        //  Image
            parsedSummaryUnit.image_url = "";
            // The image is optional; without it image_url stays "", which callers treat as no
            // image.
            if(summaryUnitJson.has("image")) {
                parsedSummaryUnit.image_url = summaryUnitJson.getString("image");
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return parsedSummaryUnit;
    }


}
