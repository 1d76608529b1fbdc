/*
 * A stateless shared instance that reads the system property on every call, so a change to the
 * property takes effect at the next check.
 */
package kd.bos.orm.datasync.agent;

/**
 * Whether config rows of a business type are loaded: a type is on unless its system property
 * dts.businesstype.&lt;type&gt;.enable is false; a row with no business type is on.
 */
public class BusinessTypeEnable {

    public static final BusinessTypeEnable instance = new BusinessTypeEnable();

    private BusinessTypeEnable() {
    }

    public boolean isBusinessTypeEnable(String businessType) {
        if (businessType == null || businessType.trim().isEmpty()) {
            return true;
        }
        // Only the text false, in any case, turns a type off; a missing property or any other
        // value leaves it on, and " bt " reads dts.businesstype.bt.enable.
        return !"false".equalsIgnoreCase(System.getProperty("dts.businesstype." + businessType.trim() + ".enable"));
    }
}
