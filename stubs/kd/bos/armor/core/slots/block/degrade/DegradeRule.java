// 替身：平台流控组件的降级规则。
package kd.bos.armor.core.slots.block.degrade;

import kd.bos.armor.core.slots.block.AbstractRule;

public class DegradeRule extends AbstractRule {
}
