package jp.co.mirezo.ezsql.tags;

/**
 * Objects that hold a file expose its name through getFileName.
 */
public interface IFileHolder {

	/**
	 * 保持するファイル名を返す
	 * 
	 * @return ファイル名
	 */
	public String getFileName();
}
