package kd.bos.license.pojo.gray;

import java.util.Date;

/**
 * The licensed trial window of a feature scheme.
 */
public class GrayFeature {

	private Date beginDate;
	private Date endDate;

	public Date getBeginDate() {
		return beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

}
