package com.garbevan.api.manager;

import com.garbevan.Agreement;

import java.util.List;

public interface AgreementManagerListener extends ManagerListener {
    /**
     * The event that (re)load agreements is succeeded.
     * @param agreements
     */
    void onAgreementShowSuccess(List<Agreement> agreements);
}
