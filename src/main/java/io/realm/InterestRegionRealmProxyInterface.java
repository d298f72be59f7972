/*
 * Declares the same five getter and setter pairs as the interest cause accessors, here for an
 * interest region.
 */
package io.realm;

public interface InterestRegionRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$iconUrl();
    public void realmSet$iconUrl(String value);
    public Boolean realmGet$selected();
    public void realmSet$selected(Boolean value);
    /**
     * The order is a boxed Integer, so it may be null.
     */
    public Integer realmGet$order();
    public void realmSet$order(Integer value);
}
