/*
 * Stand-in for the content storage library's binary content DAO (the maker's broker/storage
 * library, not published); FSBinaryContentDAO is the file-system one.
 */
package com.telmerex.storage.dao;

public interface BinaryContentDAO {
}
