/*
 * Holds a source file name in a reflective string field, and bases equality and hashing on that
 * name alone, so instances with the same name, or both unset, count as equal.
 */
package com.dalvelor.frame.architecture.source;

/**
 * Java source code file.
 */
public class JavaSource
	extends com.dalvelor.frame.reflect.ReflectiveObject
{
	public final com.dalvelor.frame.reflect.field.StringField filename = new com.dalvelor.frame.reflect.field.StringField( this );

	@Override
	public void init()
	{
		super.init();
	}
	
	/**
	 * Sets the name right after base initialization.
	 */
	public void init( final String filename )
	{
		super.init();

        this.filename.set( filename );
	}

	/**
	 * Field accessors.
	 */
	public String get_filename() { return this.filename.get(); }
	public void set_filename( String filename ) { this.filename.set( filename ); }

	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Always 31 here, so an unset name hashes to 31.
		result = prime * result;
		result = result + ( ( this.filename.get() == null ) ? 0 : this.filename.get().hashCode() );
		return result;
	}
	
	public boolean equals( final Object obj )
	{
		if ( this == obj )
		{
			return true;
		}
		if ( obj == null )
		{
			return false;
		}
		// Exact class match, so a subclass instance never equals a plain one.
		if ( this.getClass() != obj.getClass() )
		{
			return false;
		}
		
		JavaSource other = (JavaSource)obj;
		
		if ( this.filename.get() == null )
		{
			if ( other.filename.get() != null )
			{
				return false;
			}
		}
		else if ( !this.filename.get().equals( other.filename.get() ) )
		{
			return false;
		}
		
		return true;
	}
}
