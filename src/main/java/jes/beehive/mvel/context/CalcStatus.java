package jes.beehive.mvel.context;

/**
 * mvel表达式状态
 */
public enum CalcStatus {
    /**
     * 待运算
     */
    WAITCALC,
    /**
     * 包含公式
     */
    HASFORMULA,
    /**
     * 运算成功
     */
    CALCSUCCESS,
    /**
     * 无公式
     */
    NOFORMULA
}
