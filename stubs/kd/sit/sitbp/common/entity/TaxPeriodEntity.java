// Stand-in for the SIT base's TaxPeriodEntity: a tax period with its id, start and end dates.
package kd.sit.sitbp.common.entity;

import java.util.Date;

public class TaxPeriodEntity {

    private Long id;

    private Date startDate;

    private Date endDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
