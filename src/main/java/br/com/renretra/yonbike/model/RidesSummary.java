/*
 * Gson root of the rides summary: overall totals in generalSummary and per-month detail, with each
 * Month holding its own rides and days.
 */
package br.com.renretra.yonbike.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Top level summary of user ride activities
 */
public class RidesSummary implements Serializable {

    private static final long serialVersionUID = 1127552161813379678L;

    @SerializedName("general_summary")
    public GeneralSummary generalSummary;

    @SerializedName("months")
    public ArrayList<Month> months;

}
