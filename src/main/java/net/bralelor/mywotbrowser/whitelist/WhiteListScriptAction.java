/*
 * Mutable holder for one row of the script switch list: the domain, whether it is whitelisted, and
 * whether its switch is disabled. Both flags are boxed Booleans and stay null until set.
 */
package net.bralelor.mywotbrowser.whitelist;

public class WhiteListScriptAction {
    private String domain;
    private Boolean whitelisted;
    private Boolean isDisabled;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Boolean getWhitelisted() {
        return whitelisted;
    }

    public void setWhitelisted(Boolean whitelisted) {
        this.whitelisted = whitelisted;
    }

    public Boolean getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(Boolean isDisabled) {
        this.isDisabled = isDisabled;
    }
}
