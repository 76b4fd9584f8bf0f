/*
 * Stand-in for EasyModbus, which Maven Central does not serve: a Modbus TCP client with only the
 * members that the Janitza workers call. It does the Modbus work for real by handing on to j2mod.
 */
package de.re.easymodbus.modbusclient;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.Register;

import de.re.easymodbus.exceptions.ModbusException;

import java.io.IOException;

public class ModbusClient {

    // unit identifier sent with every request
    private static final int UNIT_ID = 1;

    private final ModbusTCPMaster master;

    public ModbusClient(String ipAddress, int port) {
        master = new ModbusTCPMaster(ipAddress, port);
    }

    public void Connect() throws IOException {
        try {
            master.connect();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void Disconnect() {
        master.disconnect();
    }

    public boolean isConnected() {
        return master.isConnected();
    }

    /**
     * Reads quantity holding registers from startingAddress on; each register is returned as a
     * signed 16-bit value.
     */
    public int[] ReadHoldingRegisters(int startingAddress, int quantity) throws ModbusException, IOException {
        Register[] registers;
        try {
            registers = master.readMultipleRegisters(UNIT_ID, startingAddress, quantity);
        } catch (com.ghgande.j2mod.modbus.ModbusException e) {
            throw new ModbusException(e.getMessage(), e);
        }
        int[] values = new int[registers.length];
        for (int i = 0; i < registers.length; i++) {
            values[i] = registers[i].toShort();
        }
        return values;
    }
}
