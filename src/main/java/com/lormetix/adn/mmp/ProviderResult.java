/*
 * Immutable result that pairs a provider code with either a read value (flag 0) or a flag and no
 * value.
 */
package com.lormetix.adn.mmp;

public class ProviderResult {
    public final int code;
    public final String value;
    public final int flag;

    public ProviderResult(int code, String value) {
        this.code = code;
        this.value = value;
        this.flag = 0;
    }

    public ProviderResult(int code, int flag) {
        this.code = code;
        this.value = null;
        this.flag = flag;
    }

    public static ProviderResult create(int code, int flag) {
        return new ProviderResult(code, flag);
    }

    /**
     * The flag constructor, and so create, always leaves value null, so those results are never
     * valid.
     */
    public boolean isValid() {
        return flag == 0 && value != null && !value.isEmpty();
    }
}
