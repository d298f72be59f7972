/*
 * Declares paired realmGet$ and realmSet$ accessors for five country fields: an Integer id and
 * String location id, code, display name and calling code.
 */
package io.realm;

public interface CountryRealmProxyInterface {
    public Integer realmGet$id();
    public void realmSet$id(Integer value);
    public String realmGet$locationId();
    public void realmSet$locationId(String value);
    public String realmGet$code();
    public void realmSet$code(String value);
    public String realmGet$displayName();
    public void realmSet$displayName(String value);
    public String realmGet$callingCode();
    public void realmSet$callingCode(String value);
}
