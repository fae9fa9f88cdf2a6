/*
 * Supplies upgrade data drawn from the running service for config upgrades. It gives the guids of
 * the target computers in the social model. It also gives the file patterns stored under one
 * legacy handler key in the configured handler properties file. The deferred flag is only stored
 * and returned here.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ConfigUpgradeToolInterface;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigUpgradeToolServiceImpl implements ConfigUpgradeToolInterface {

	private static final Logger log = LoggerFactory.getLogger(ConfigUpgradeToolServiceImpl.class.getName());

	/**
	 * Property key whose value in the handler file lists the legacy no-compression patterns.
	 */
	private static final String LEGACY_HANDLER_NAME = "com.renrilin.backup.handler.NoCompressionBackupHandler";

	final private CPService	app;
	private boolean deferred;

	public ConfigUpgradeToolServiceImpl(CPService app) {
		this.app = app;
	}


	public boolean isDeferred() {
		return deferred;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	/**
	 * Get the destination guids for the configId
	 */
	public List<Long> getDestinations(Long configId) {
		/*
		 * Destinations are the target computers of the social network.
		 */
		List<Long> destinations = new ArrayList<Long>();
		List<Computer> computers = app.getModel().getSocial().getComputers();
		for (Computer c : computers) {
			// Only computers flagged as targets are included, so with none flagged the list is
			// empty.
			if (c.isTarget()) {
				destinations.add(c.getGuid());
			}
		}
		return destinations;
	}

	/**
	 * Read the legacy no-compression patterns from the handler file
	 */
	public List<String> getNoCompressionPatterns(ServiceConfig sc) {
		// Find any patterns from the handler file
		List<String> patterns = new ArrayList<String>();

		// from the file
		String handlerFile = sc.serviceBackup.backup.handlerFile.getValue();
		try {
    		// A missing or empty handler path, or a file that does not exist, yields an empty
    		// list.
    		if (LangUtils.hasValue(handlerFile)) {
    			File f = new File(handlerFile);
    			if (f.exists()) {
        			Properties props = new Properties();
            		PropertiesUtil.load(f, props, true);

            		String patternsList = (String) props.get(LEGACY_HANDLER_NAME);
            		if (LangUtils.hasValue(patternsList)) {
	            		// The single property value is split into separate patterns by
	            		// LangUtils.toList.
	            		patterns.addAll(LangUtils.toList(patternsList));
            		}
    			}
    		}
		} catch (Exception e) {
			// Since addAll is the last step that can fail, any exception here leaves the list
			// empty; it is logged rather than thrown.
			log.error("Exception getting legacy handler rules - handlerFile=" + handlerFile, e);
		}

		return patterns;
	}

}
