/*
 * Holds one film's detail record as mutable properties, filled one by one by
 * Film_Detail_Json.Parse and read by Film_Detail_Fragment to fill its views and start playback.
 * The synopsis and trailer-image accessors and setSubs have package access only. Every other
 * accessor is public.
 */
package com.dratefen.ticabusstreaming.film;

public class Film_Detail 
{
	private String Name;
	/**
	 * Year and Duration are boxed, so they stay null until Parse sets them.
	 */
	private Integer Year;
	private Integer Duration;
	private String Country;
	private String Director;
	private String Script;
	private String Music;
	private String Cast;
	private String Genre;
	private String Synopsis;
	private String Image;
	/**
	 * Holds either a full address containing .mpd, which the fragment uses as it is, or a path
	 * that the fragment joins to the server address.
	 */
	private String Source;
	private String Image_Trailer;
	private String Trailer;
	private String Language;
	private String Subs;
	private String Rate;
	/**
	 * Kept as text. The fragment parses it with Float.valueOf, so it must hold a number with a dot
	 * as the decimal separator.
	 */
	private String Score;	
	
	public String getName() {
		return Name;
	}
	public void setName(String Name) {
		this.Name = Name;
	}
	
	public Integer getYear() {
		return Year;
	}
	public void setYear(Integer Year) {
		this.Year = Year;
	}
	
	public Integer getDuration() {
		return Duration;
	}
	public void setDuration(Integer Duration) {
		this.Duration = Duration;
	}
	
	public String getCountry() {
		return Country;
	}
	public void setCountry(String Country) {
		this.Country = Country;
	}
	
	public String getDirector() {
		return Director;
	}
	public void setDirector(String Director) {
		this.Director = Director;
	}
	
	public String getScript() {
		return Script;
	}
	public void setScript(String Script) {
		this.Script = Script;
	}
	
	public String getMusic() {
		return Music;
	}
	public void setMusic(String Music) {
		this.Music = Music;
	}
	
	public String getCast() {
		return Cast;
	}
	public void setCast(String Cast) {
		this.Cast = Cast;
	}
	
	public String getGenre() {
		return Genre;
	}
	public void setGenre(String Genre) {
		this.Genre = Genre;
	}
	
	String getSynopsis() {
		return Synopsis;
	}
	void setSynopsis(String Synopsis) {
		this.Synopsis = Synopsis;
	}
	
	public String getImage() {
		return Image;
	}
	public void setImage(String Image) {
		this.Image = Image;
	}
	
	public String getSource() {
		return Source;
	}
	public void setSource(String Source) {
		this.Source = Source;
	}
	
	String getImage_Trailer() {
		return Image_Trailer;
	}
	void setImage_Trailer(String Image_Trailer) {
		this.Image_Trailer = Image_Trailer;
	}
	
	public String getTrailer() {
		return Trailer;
	}
	public void setTrailer(String Trailer) {
		this.Trailer = Trailer;
	}
	
	public String getLanguage() {
		return Language;
	}
	public void setLanguage(String Language) {
		this.Language = Language;
	}
	
	public String getSubs() {
		return Subs;
	}
	void setSubs(String Subs) {
		this.Subs = Subs;
	}
	
	public String getRate() {
		return Rate;
	}
	public void setRate(String Rate) {
		this.Rate = Rate;
	}
	
	public String getScore() {
		return Score;
	}
	/**
	 * Score must not be null, because replace is called on it. For example, "7,5" is stored as
	 * "7.5".
	 */
	public void setScore(String Score) {
		this.Score = Score.replace(',','.');  //Bug regional para el punto en Java en vez de la coma para decimales
	}
}
