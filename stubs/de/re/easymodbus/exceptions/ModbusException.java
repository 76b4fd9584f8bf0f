/*
 * Stand-in for EasyModbus, which Maven Central does not serve: the exception that ModbusClient
 * throws when the meter answers a request with a Modbus error.
 */
package de.re.easymodbus.exceptions;

public class ModbusException extends Exception {

    public ModbusException(String message, Throwable cause) {
        super(message, cause);
    }
}
