/*
 * Declares payroll storage over ShiftRequest records, where reads return LiveData holding one
 * record, a list or an Integer total, so callers observe values that can change later. Inserts and
 * deletes are plain calls, and deletion works per record or by job id.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;

import com.jalvifen.simpletime.dal.model.ShiftRequest;

import java.util.ArrayList;
import java.util.List;

public interface PayrollDao {
    LiveData<List<ShiftRequest>> getPayrollsByYear(int jobId);

    void insertPayrolls(ShiftRequest... payroll);

    void insertPayroll(ShiftRequest payroll);

    LiveData<ShiftRequest> getPayrollByMonth(long jobId, int month);

    LiveData<Integer> getPayrollTotal(long jobId, ArrayList<Integer> filterList);

    LiveData<ShiftRequest> getPayrollById(long payrollId);

    void deletePayrolls(long jobId);

    void deletePayroll(ShiftRequest payroll);

    LiveData<ShiftRequest> getLatestPayroll(long jobId, int month);
}
