/*
 * Declares the backup permissions as enum constants, each holding a description and a value string
 * that the base class builds from the constant.
 */
package com.renrilin.backup;

import com.renrilin.auth.IPermission;
import com.renrilin.perm.C42PermissionBase;
import com.renrilin.perm.C42Scope;

/**
 * The C42 permissions of the backup engine.
 */
public class C42PermissionBackup extends C42PermissionBase {

	@C42Scope(C42Scope.Scope.BOTH)
	public enum Backup implements IPermission {
		BACKUP("Permission to back up"),
		RESTORE("Permission to restore"),
		HOSTED("Permission to back up to a hosted destination"),
		REALTIME("Permission to back up in real time"),
		ADVANCED_SETTINGS("Permission to edit the advanced backup settings"),
		SETS("Permission to use several backup sets"),
		HIGH_ENCRYPTION("Permission to use 448-bit encryption");

		public static final String PREFIX = "admin.backup";
		private final String description;
		private final String value;

		private Backup(String desc) {
			this.description = desc;
			// The value is computed once per constant in the constructor, so getValue returns the
			// stored string without recalculating; C42PermissionBase.getValue decides its form.
			this.value = C42PermissionBackup.getValue(this);
		}

		@Override
		public String getValue() {
			return value;
		}

		public String getDescription() {
			return description;
		}
	}
}
