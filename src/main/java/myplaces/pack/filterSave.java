/*
 * Declares an empty public class filterSave with no fields or methods.
 */
package myplaces.pack;

public class filterSave{
		
	}
