/*
 * Plain data holder for one film's catalog entry: every field is a nullable boxed Integer or
 * String with a matching getter and setter, and no value is checked. The adapters read it to fill
 * a list row, joining director, country, duration, language and cast into one description.
 */
package com.dratefen.ticabusstreaming.film;

import java.io.Serializable;

public class Film implements Serializable {
    private Integer Id;
    private String Rate;
    private String Name;
    private String Genre;
    /**
     * The adapters show Duration followed by the localized minutes label, so it is read as a count
     * of minutes.
     */
    private Integer Duration;
    /**
     * Image holds only a path; the adapters put the configured server address in front of it to
     * build the cover URL.
     */
    private String Image;
    private String Director;
    private String Country;
    private String Language;
    private String Detail;
    private String Cast;

    public Integer getId() {
        return Id;
    }

    public void setId(Integer id) {
        Id = id;
    }

    public String getRate() {
        return Rate;
    }

    public void setRate(String rate) {
        Rate = rate;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getGenre() {
        return Genre;
    }

    public void setGenre(String genre) {
        Genre = genre;
    }

    public Integer getDuration() {
        return Duration;
    }

    public void setDuration(Integer duration) {
        Duration = duration;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    /**
     * Detail's accessors are package-private, unlike the others, so only code in this package can
     * read or set it.
     */
    String getDetail() {
        return Detail;
    }

    void setDetail(String detail) {
        Detail = detail;
    }

    public String getDirector() {
        return Director;
    }

    public void setDirector(String director) {
        Director = director;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String language) {
        Language = language;
    }

    public String getCast() {
        return Cast;
    }

    public void setCast(String cast) {
        Cast = cast;
    }
}
