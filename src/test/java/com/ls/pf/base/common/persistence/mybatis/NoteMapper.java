/*
 * Test mapper to insert notes, list them and run a failing statement.
 */
package com.ls.pf.base.common.persistence.mybatis;

import java.util.List;

public interface NoteMapper {
	void insert(String text);

	List<String> findAll();

	List<String> broken();
}
