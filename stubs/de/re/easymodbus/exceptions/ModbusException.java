/*
 * Stand-in for EasyModbus, which Maven Central does not serve: the exception that ModbusClient
 * throws when a register read fails, with j2mod's exception as its cause.
 */
package de.re.easymodbus.exceptions;

public class ModbusException extends Exception {

    public ModbusException(String message, Throwable cause) {
        super(message, cause);
    }
}
