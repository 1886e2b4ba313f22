/*
 * Describes one player search condition under a key, as an equal value, a number range or a
 * prefix. Each factory sets only its own kind's fields and leaves the others null, so a reader
 * tells the kind by which getters return non-null. Only the onlyFriends flag can change after
 * creation.
 */
package jp.obtarel.sakasho.api;

/**
 * What searchForPlayer looks for under a key: an equal value, a number range or a prefix.
 */
public class SakashoPlayerCriteria {
    /**
     * Final and set by every factory, unlike the condition fields, which only their own factory
     * fills.
     */
    private final String key;
    private String equalTo;
    private Integer numberFrom;
    private Integer numberTo;
    private String stringStartsWith;
    private boolean onlyFriends;

    /**
     * Private, so a criteria exists only through the factories below.
     */
    private SakashoPlayerCriteria(String key) {
        this.key = key;
    }

    public static SakashoPlayerCriteria newCriteriaEqualTo(String key, String value) {
        SakashoPlayerCriteria criteria = new SakashoPlayerCriteria(key);
        criteria.equalTo = value;
        return criteria;
    }

    /**
     * Converts the number to its decimal text and delegates, so equalTo is always a String; for
     * example 42 is stored as "42".
     */
    public static SakashoPlayerCriteria newCriteriaEqualTo(String key, int value) {
        return newCriteriaEqualTo(key, String.valueOf(value));
    }

    /**
     * Both bounds are Integer, so either may be passed as null; the shown code does not compare
     * them.
     */
    public static SakashoPlayerCriteria newCriteriaFromTo(String key, Integer from, Integer to) {
        SakashoPlayerCriteria criteria = new SakashoPlayerCriteria(key);
        criteria.numberFrom = from;
        criteria.numberTo = to;
        return criteria;
    }

    public static SakashoPlayerCriteria newCriteriaStartsWith(String key, String prefix) {
        SakashoPlayerCriteria criteria = new SakashoPlayerCriteria(key);
        criteria.stringStartsWith = prefix;
        return criteria;
    }

    /**
     * Limits the search to the player's friends.
     */
    public void setOnlyFriends(boolean onlyFriends) {
        // Defaults to false, since a boolean field starts false, until this is called.
        this.onlyFriends = onlyFriends;
    }

    public String getKey() {
        return key;
    }

    public String getEqualTo() {
        return equalTo;
    }

    public Integer getNumberFrom() {
        return numberFrom;
    }

    public Integer getNumberTo() {
        return numberTo;
    }

    public String getStringStartsWith() {
        return stringStartsWith;
    }

    public boolean getOnlyFriends() {
        return onlyFriends;
    }
}
