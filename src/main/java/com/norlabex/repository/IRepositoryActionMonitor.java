package com.norlabex.repository;

/**
 * Receives progress steps from long operations such as a staged login.
 */
public interface IRepositoryActionMonitor {
	
	/***
	 * GUI progress monitors must mark the beginning of each step in order for the
	 * progress bar to work
	 * @param currentStage - the current stage
	 * @param userDescription - description of the stage for the user
	 */
	public void currentStage(int currentStage, String userDescription);

}
