/*
 * Three public text fields, null until set; the year is kept as text.
 */
package com.miritix.akon;

/**
 * The artist, album and year of a track, as handed to a MetadataCallback.
 */
public class MetadataResult {

    public String artist;

    public String album;

    public String year;
}
