/*
 * Monitor that ignores every stage report it receives.
 */
package com.norlabex.repository;

public class NullRepositoryActionMonitor implements IRepositoryActionMonitor {
	
	public void	currentStage(int currentStage, String userDescription) {}
	public void numberOfStagesInAction() {}

}
