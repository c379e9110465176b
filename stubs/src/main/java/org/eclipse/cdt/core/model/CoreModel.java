/*
 * Stand-in (shadow) for CDT's CoreModel, whose model manager needs a running Eclipse: the C model
 * is standin.CModel over the stand-in workspace.
 */
package org.eclipse.cdt.core.model;

import standin.CModel;

public class CoreModel {
	private static final CoreModel DEFAULT = new CoreModel();

	public static CoreModel getDefault() {
		return DEFAULT;
	}

	public ICModel getCModel() {
		return CModel.model();
	}
}
