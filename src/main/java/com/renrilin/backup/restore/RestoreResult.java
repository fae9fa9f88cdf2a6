/*
 * Records the outcome of one file's restore. It starts ok with no problem, and each problem setter
 * both records the problem and turns ok off, returning the same object so calls can be chained.
 * The actual output path is kept apart from the requested one for when they differ.
 */
package com.renrilin.backup.restore;

import java.io.Serializable;

/**
 * The outcome of restoring one file.
 */
public class RestoreResult implements Serializable {

	private static final long serialVersionUID = -4860468567386223358L;

	public enum Problem {
		NONE, UNKNOWN, CHECKSUM_FAILED, UNABLE_TO_REPLACE_ORIGINAL
	}

	private boolean ok;
	private final String outputPath;
	private String actualOutputPath;
	private Problem problem = Problem.NONE;

	public RestoreResult(String outputPath) {
		this(true, outputPath);
	}

	public RestoreResult(boolean ok, String outputPath) {
		this.ok = ok;
		this.outputPath = outputPath;
	}

	public boolean isOk() {
		return ok;
	}

	public Problem getProblem() {
		return problem;
	}

	public RestoreResult setProblemUnknown() {
		return setProblem(Problem.UNKNOWN);
	}

	public RestoreResult setProblemChecksumFailed() {
		return setProblem(Problem.CHECKSUM_FAILED);
	}

	/**
	 * The file was restored beside the original, at the actual output path, because the original
	 * could not be replaced.
	 */
	public RestoreResult setProblemUnableToReplaceOriginal() {
		return setProblem(Problem.UNABLE_TO_REPLACE_ORIGINAL);
	}

	/**
	 * Problems only ever turn ok off; nothing sets it back, and a later problem overwrites an
	 * earlier one.
	 */
	private RestoreResult setProblem(Problem problem) {
		this.problem = problem;
		this.ok = false;
		return this;
	}

	public void setActualOutputPath(String actualOutputPath) {
		this.actualOutputPath = actualOutputPath;
	}

	@Override
	public String toString() {
		return "RestoreResult[ok=" + ok + ", problem=" + problem + ", outputPath=" + outputPath
				+ (actualOutputPath != null ? ", actualOutputPath=" + actualOutputPath : "") + "]";
	}
}
