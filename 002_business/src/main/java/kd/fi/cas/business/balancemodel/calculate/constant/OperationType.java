/*
 * String codes naming the four balance operations: generating from logs, initializing,
 * anti-initializing and recalculating. The private constructor keeps the holder from being
 * instantiated.
 */
package kd.fi.cas.business.balancemodel.calculate.constant;

public class OperationType
{
	private OperationType()
	{
		
	}
	
	/**
	 * 正向生成余额
	 */
	public static final String OP_BALANCE_LOG = "BALANCE_LOG";
	
	/**
	 * 正向初始化余额
	 */
	public static final String OP_BALANCE_INIT = "BALANCE_INIT";
	
	/**
	 * 反初始化余额
	 */
	public static final String OP_BALANCE_ANTI_INIT = "BALANCE_ANTI_INIT";
	
	/**
	 * 重算资金余额
	 */
	public static final String OP_BALANCE_RECALCULATE = "BALANCE_RECALCULATE";
}
