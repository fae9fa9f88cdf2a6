package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

/**
 * Optional step a downloaded patch names in its upgrade.properties (preflightClassname); the
 * PatchManager runs it before the patch's upgrade command.
 */
public interface IPreflight {

    public void execute(CPService app) throws Exception;
}
