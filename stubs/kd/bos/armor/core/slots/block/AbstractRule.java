// 替身：平台流控组件的规则基类。
package kd.bos.armor.core.slots.block;

public abstract class AbstractRule {

    private String resource;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
