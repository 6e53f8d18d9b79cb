/*
 * An app entry of a scheme; on-sale and black marks missing from the file stay false.
 */
package kd.bos.license.pojo.gray;

public class GrayFeatScheApp {

	private String appNum;
	private boolean onSale;
	private boolean black;

	public String getAppNum() {
		return appNum;
	}

	public boolean getOnSale() {
		return onSale;
	}

	public boolean getBlack() {
		return black;
	}

}
