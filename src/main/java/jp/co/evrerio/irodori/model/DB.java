package jp.co.evrerio.irodori.model;

/**
 * Helper class to keep track of the database name and versions.
 */
public class DB {

    /**
     * Version of the database
     */
    public static final int VERSION = 3;
    /**
     * Name of the database
     */
    public static final String NAME = "irodori.db";

}
