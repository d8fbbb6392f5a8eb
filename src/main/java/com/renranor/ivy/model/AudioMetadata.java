/*
 * Keeps the editable descriptive fields for an audio recording as string properties. It loads and
 * saves most of them through java.util.prefs, writes them into a jaudiotagger Tag on export, and
 * fills some of them back from a tag read from a file. The constructor restores the saved values,
 * so each new instance starts from the last persisted entries. The date field defaults to the
 * creation date and is never persisted.
 */
package com.renranor.ivy.model;

import com.renranor.commons.logging.LogContext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;

/**
 * Contains metadata about/contained in extracted audio file.
 */
public class AudioMetadata {

	/**
	 * These are static and shared by every instance. setTags reuses the same Calendar for each
	 * year it parses.
	 */
	private final static DateFormat DF = new SimpleDateFormat("MM/dd/yyyy");

	private final static Calendar CAL = Calendar.getInstance();

	public StringProperty org = new SimpleStringProperty(this, "org");

	public StringProperty title = new SimpleStringProperty(this, "title");

	public StringProperty genre = new SimpleStringProperty(this, "genre");

	public StringProperty speaker = new SimpleStringProperty(this, "speaker");

	/**
	 * The default is the date the object is made.
	 */
	public StringProperty date = new SimpleStringProperty(this, "date",
			DF.format(Calendar.getInstance().getTime()));

	public StringProperty keywords = new SimpleStringProperty(this, "keywords");

	public StringProperty notes = new SimpleStringProperty(this, "notes");

	/**
	 * Each property's name doubles as its preference key. The date is left out, so it always
	 * starts at the creation date.
	 */
	private StringProperty[] persistentProps = new StringProperty[] { org,
			title, genre, speaker, keywords, notes };

	/**
	 * Only title, genre and speaker have a mapped key, which update uses to look up tag values.
	 */
	private static final Map<String, FieldKey> fieldMap = new HashMap<>();

	static {
		/*
		 * TODO: Add all of these properties.
		 */

		fieldMap.put("title", FieldKey.TITLE);
		fieldMap.put("genre", FieldKey.GENRE);
		fieldMap.put("speaker", FieldKey.ARTIST);

	}

	public AudioMetadata() {

		try {
			// A store failure is only logged, so the object is still usable with default values.
			restore();
		} catch (Exception e) {
			LogContext.warning(e, "Metadata persistence store error");
		}
	}

	public void setTags(Tag tag) throws KeyNotFoundException,
			FieldDataInvalidException {
		// clean turns a null or blank property into an empty string and trims any other value.
		tag.addField(FieldKey.ALBUM, clean(org));
		tag.addField(FieldKey.TITLE, clean(title));
		tag.addField(FieldKey.GENRE, clean(genre));
		tag.addField(FieldKey.ARTIST, clean(speaker));

		String dateStr = clean(date);

		// An empty date adds no YEAR field. A MM/dd/yyyy value contributes only its year.
		if (!dateStr.isEmpty()) {
			try {
				CAL.setTime(DF.parse(dateStr));
				int year = CAL.get(Calendar.YEAR);

				tag.addField(FieldKey.YEAR, String.valueOf(year));
			} catch (ParseException ex) {
				LogContext.warning(ex, "Error adding year to metadata.");
			}
		}

		// When notes and keywords are both empty, the comment is a single space.
		String comment = clean(notes) + " " + clean(keywords);
		if (comment.length() > 64) {
			// TODO: figure out max data length
			// field key
		}

		tag.addField(FieldKey.COMMENT, comment);
	}

	public void persist() throws BackingStoreException {
		Preferences prefs = Preferences.userNodeForPackage(AudioMetadata.class);
		for (StringProperty prop : persistentProps) {
			String value = prop.getValue();
			// Null values are stored as empty strings, because Preferences rejects null values.
			prefs.put(prop.getName(), value == null ? "" : value);
		}

		// flush forces the values to the backing store and may throw BackingStoreException.
		prefs.flush();
	}

	public void restore() {
		Preferences prefs = Preferences.userNodeForPackage(AudioMetadata.class);
		for (StringProperty prop : persistentProps) {
			// A missing key keeps the property's current value as the default.
			prop.setValue(prefs.get(prop.getName(), prop.getValue()));
		}
	}

	/**
	 * Update metadata information from external tag.
	 * 
	 * @param tag
	 */
	public void update(Tag tag) {

		for (StringProperty prop : persistentProps) {

			String name = prop.getName();
			// Properties without a mapping get a null key here.
			FieldKey key = fieldMap.get(name);

			try {
				String tagValue = tag.getValue(key, 0);
				// An empty tag value leaves the stored value in place, so only non-empty tag
				// fields overwrite it.
				if (!tagValue.equals("")) {
					prop.setValue(tagValue);
				}
			} catch (KeyNotFoundException e) {
				// IGNORE;
			}
		}
	}

	@Override
	public String toString() {
		// Only speaker, title, notes and keywords appear in this text.
		return new ToStringBuilder(this).append("speaker", speaker)
				.append("title", title).append("notes", notes)
				.append("keywords", keywords).toString();
	}

	private static String clean(StringProperty prop) {
		return StringUtils.stripToEmpty(prop.get());
	}
}
