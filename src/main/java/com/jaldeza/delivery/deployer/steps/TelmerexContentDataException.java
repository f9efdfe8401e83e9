package com.jaldeza.delivery.deployer.steps;

/**
 * Unchecked so it can leave a Consumer. TelmerexContentDataStep turns it into a
 * ProcessingException.
 */
public class TelmerexContentDataException extends RuntimeException
{
    public TelmerexContentDataException( final String message )
    {
        super( message );
    }

    public TelmerexContentDataException( final String message, final Throwable cause )
    {
        super( message, cause );
    }

    TelmerexContentDataException( final Throwable cause )
    {
        super( cause );
    }
}
