/*
 * Stand-in for the MyCard payment SDK (not served): the result key MyCardHelper reads from the
 * pay activity's result Intent.
 */
package tw.com.mycard.paymentsdk.baseLib;

public class Config {
    public static final String PaySDK_Result = "PaySDK_Result";
}
