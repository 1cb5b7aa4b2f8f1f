/*
 * Holds a snapshot of one path's version-control status flags and version string, as returned in
 * arrays by IVersionControlProvider. The constructor sets every value, and only the added flag can
 * change afterwards, through setAdded. Equality and hashing use the path alone, so two snapshots
 * of the same path with different flags count as equal.
 */
package com.norlabex.repository.filesystem;

/**
 * Contains information about a versioned (or not) file 
 */
public class CachedVersionInfo {
		
	private String path;
		
	private boolean isVersioned, isModified, isCheckedOut;
	
	private boolean isAdded, isDeleted;
	
	private boolean hasModifiedChildren;
	
	private String version;

	public CachedVersionInfo (String path, boolean isVersioned, boolean isModified, boolean isCheckedOut, boolean isAdded, boolean isDeleted, boolean hasModifiedChildren, String version){
		this.path = path;
		this.isVersioned = isVersioned;
		this.isModified = isModified;
		this.isAdded = isAdded;
		this.isCheckedOut = isCheckedOut;
		this.isDeleted = isDeleted;
		this.hasModifiedChildren = hasModifiedChildren;
		this.version = version;
	}
	
	public boolean hasModifiedChildren (){
		return hasModifiedChildren;
	}
	
	public boolean isCheckedOut (){
		return isCheckedOut;
	}
	
	public boolean isModified(){
		return isModified;
	}
	
	public boolean isVersioned(){
		return isVersioned;
	}
	
	public void setAdded(boolean added){
		isAdded = added;
	}
	
	public boolean isAdded(){
		return isAdded;
	}
	
	public boolean isDeleted(){
		return isDeleted;
	}
	
	public String getPath(){
		return path;
	}
	
	public String getVersion(){
		return version;
	}
	
	
	/**
	 * Compares only paths, so a set or map of these objects keeps one entry per path whatever the
	 * flags say.
	 */
	@Override
	public boolean equals(Object comparator){
		if (! (comparator instanceof CachedVersionInfo) ){
			return false;
		}
		
		CachedVersionInfo versionInfo = (CachedVersionInfo)comparator;
		
		return path.equals(versionInfo.getPath());
	}

    /**
     * Simply overrides super so as to follow the rule that if equals() is implemented, hashCode()
     * should be implemented as well
     *
     */
    @Override
    public int hashCode(){
        // Hashes the path alone so that it agrees with equals; a null path gives 0.
        return path != null? path.hashCode(): 0;
    }
		
}
