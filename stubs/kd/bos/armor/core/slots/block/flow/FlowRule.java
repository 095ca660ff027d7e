// 替身：平台流控组件的限流规则。
package kd.bos.armor.core.slots.block.flow;

import kd.bos.armor.core.slots.block.AbstractRule;

public class FlowRule extends AbstractRule {
}
