package com.elvovia.ad.internal.ad;

/**
 * Identifies a creative by campaign id, campaign version and creative id, compared as a value.
 */
public class CcId {
    public final int campaignId;
    public final int campaignVersion;
    public final int creativeId;

    public CcId(
            int campaignId,
            int campaignVersion,
            int creativeId) {
        this.campaignId = campaignId;
        this.campaignVersion = campaignVersion;
        this.creativeId = creativeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class must match, so an instance of a subclass never equals a CcId.
        if (o == null || CcId.class != o.getClass()) {
            return false;
        }
        CcId ccId = (CcId)o;
        if (this.campaignId != ccId.campaignId) {
            return false;
        }
        if (this.campaignVersion != ccId.campaignVersion) {
            return false;
        }
        if (this.creativeId != ccId.creativeId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the three fields with the usual multiplier of 31, consistent with equals;
        // CcId(12, 3, 45) gives (12 * 31 + 3) * 31 + 45 = 11670.
        int result = this.campaignId;
        result = 31 * result + this.campaignVersion;
        result = 31 * result + this.creativeId;
        return result;
    }

    public String toKeyString() {
        // Joins the three ids with hyphens, so CcId(12, 3, 45) becomes "12-3-45".
        return "" + this.campaignId + "-" + this.campaignVersion + "-" + this.creativeId;
    }

    @Override
    public String toString() {
        return "CcId{" +
                "campaignId=" + campaignId +
                ", campaignVersion=" + campaignVersion +
                ", creativeId=" + creativeId +
                '}';
    }
}
