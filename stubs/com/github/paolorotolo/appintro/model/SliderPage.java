/* Stand-in for the AppIntro library (no AndroidX build with SliderPage is served): a small working version. */
package com.github.paolorotolo.appintro.model;

/** One slide: its texts, their font resources, an image resource and a background colour. */
public class SliderPage {
    private String title;
    private String description;
    private int titleTypefaceFontRes;
    private int descTypefaceFontRes;
    private int imageDrawable;
    private int bgColor;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTitleTypefaceFontRes() {
        return titleTypefaceFontRes;
    }

    public void setTitleTypefaceFontRes(int titleTypefaceFontRes) {
        this.titleTypefaceFontRes = titleTypefaceFontRes;
    }

    public int getDescTypefaceFontRes() {
        return descTypefaceFontRes;
    }

    public void setDescTypefaceFontRes(int descTypefaceFontRes) {
        this.descTypefaceFontRes = descTypefaceFontRes;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }

    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
}
