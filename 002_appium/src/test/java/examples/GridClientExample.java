package examples;

import com.torlelin.client.Client;
import com.torlelin.client.GridClient;

/** Locks an Android device through the grid, reads its properties and releases it. Arguments: url accessKey */
public class GridClientExample {

    public static void main(String[] args) {
        GridClient grid = new GridClient(args[1], args[0]);
        Client client = grid.lockDeviceForExecution("grid example", "@os='android'", 10, 60000);
        System.out.println("Locked " + client.getDeviceProperty("device.name") + ", serial " + client.getDeviceProperty("device.sn"));
        grid.releaseDeviceFromExecution(client);
    }
}
