/*
 * Base wrapper for a native directory item handle that subclasses share. The guid, zip file,
 * version and save operation all go through a DirectoryItemBridger.
 */
package com.selvelio.wktkernel;

public class DirectoryItem {
	protected DirectoryItemBridger bridger = new DirectoryItemBridger();
	protected int ref;
	public int getRef()
	{
		return ref;
	}
	/**
	 * With msgAddRef true, a lent handle is retained so the single Release in finalize balances
	 * it. A handle of 0 is never retained or released.
	 */
	public DirectoryItem(int ref,boolean msgAddRef)
	{
		this.ref=ref;
		if(0 !=ref && msgAddRef)
		{
			bridger.AddRef(ref);
		}
	}	
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(0 !=ref)
		{
			bridger.Release(ref);
		}
	}
		
	public String getGuid()
	{
		return bridger.guid(ref);
	}
	
	public boolean Save()
	{
		int ret=bridger.Save(ref);
		return 0 == ret;
	}
	
	public String getZipFile(){
		return bridger.zip_file(ref);
	}
	
	public int getVersion(){
		return bridger.directory_item_version(ref);
	}
	
	public void setVersion(int version){
		bridger.set_directory_item_version(ref, version);
	}
	


}
