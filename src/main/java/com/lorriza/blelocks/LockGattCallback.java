/*
 * Runs the lock's BLE protocol from GATT callbacks and keeps all its state in the shared
 * BleLockSession. A connection stores the handle and starts discovery, and a dropped link is
 * retried once. Discovery enables notifications on the version characteristic. The write
 * completion of that characteristic's config descriptor enables history notifications, and the
 * completion of the history descriptor sends pendingData. Version notifications carry battery,
 * unlock and admin replies. History notifications carry an entry count and then entries, fetched
 * one index per write. Write completions chain the next write: unlock, then settings, then lock
 * state, then access code; name then battery; history index by index; and OTA chunk by chunk.
 */
package com.lorriza.blelocks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

class LockGattCallback extends BluetoothGattCallback {

	final BleLockSession lock;

	LockGattCallback(BleLockSession lock){
		this.lock = lock;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState){
		Log.i(AppConstants.LOGTAG_CORE,
				String.format("Connection state change received... info: {status: %s} - {newState: %s}", status, newState));
		if(newState == BluetoothProfile.STATE_CONNECTED) {
			Log.e("APP3","Connected " + lock.address);
			Log.e(AppConstants.LOGTAG_CORE, "...Connected " + lock.address);
			lock.gatt = gatt;
			lock.broadcastAction(AppConstants.ACTION_GATT_CONNECTED);
			// Discovery restarts the notification setup, so notificationsEnabled is reset.
			// reconnectCount goes back to 0 so that a later drop may retry again.
			lock.gatt.discoverServices();
			lock.notificationsEnabled = false;
			lock.reconnectCount = 0;
		}
		else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.e("APP3","Disconnected " + lock.address);
			Log.e(AppConstants.LOGTAG_CORE, "...Disconnected " + lock.address);
			// The dropped handle is disconnected and closed before listeners are told.
			lock.gatt.disconnect();
			lock.gatt.close();
			lock.broadcastAction(AppConstants.ACTION_GATT_DISCONNECTED);
			// A retry happens only if needsReconnect is set, or unsent pendingData remains, and no
			// retry has been made since the last connect. For example, a drop with 4 pending bytes
			// and count 0 calls connect and sets count to 1. A second drop before reconnecting
			// makes no retry.
			if((lock.needsReconnect || (lock.pendingData != null && lock.pendingData.length > 0)) && lock.reconnectCount < 1) {
				lock.connect();
				lock.reconnectCount++;
				lock.needsReconnect = false;
				Log.i(AppConstants.LOGTAG_CORE, "... attempting to reconnect");
			}
		}
		else if(newState == BluetoothProfile.STATE_CONNECTING){
			Log.i(AppConstants.LOGTAG_CORE, "...Connecting");
		}
		else if(newState == BluetoothProfile.STATE_DISCONNECTING){
			Log.i(AppConstants.LOGTAG_CORE, "...Disconnecting");
		}

		// writeDone is set after every state change, whatever the new state is.
		lock.writeDone = true;
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		Log.e("onReadRemoteRssi", "RSSI " + rssi);

		if (status == BluetoothGatt.GATT_SUCCESS){
			System.out.println("+++++11 connect onReadRemoteRssi: ");
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status){
		Log.i(AppConstants.LOGTAG_CORE, String.format("Services dicovered ???: %s", status));
		Log.e("onServicesDiscovered", "");
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.e("Data Received", "Service Discovered");

			// Notifications are turned on for the access code, name and battery characteristics.
			// Only the version characteristic's descriptors are written here.
			lock.notifyCharacteristic = gatt.getService(BleLockSession.SERVICE_UUID).getCharacteristic(BleLockSession.ACCESS_CODE_UUID);
			gatt.setCharacteristicNotification(lock.notifyCharacteristic, true);
			lock.writeCharacteristic=gatt.getService(BleLockSession.SERVICE_UUID).getCharacteristic(BleLockSession.NAME_UUID);
			gatt.setCharacteristicNotification(lock.writeCharacteristic, true);
			lock.indicateCharacteristic=gatt.getService(BleLockSession.SERVICE_UUID).getCharacteristic(BleLockSession.BATTERY_UUID);
			gatt.setCharacteristicNotification(lock.indicateCharacteristic, true);


			BluetoothGattCharacteristic gattCharacteristic = gatt.getService(BleLockSession.SERVICE_UUID).getCharacteristic(BleLockSession.VERSION_UUID);
			gatt.setCharacteristicNotification(gattCharacteristic, true);
			List<BluetoothGattDescriptor> descriptors=gattCharacteristic.getDescriptors();
			for(int i=0;i<descriptors.size();i++){
				System.out.println("+++++11 connect onServicesDiscovered: " +i+ " : "+descriptors.get(i).getUuid());

				Log.w("Descriptor " + i, "" + descriptors.get(i).getUuid());
				// Each descriptor of the version characteristic gets ENABLE_NOTIFICATION_VALUE.
				// The write of its client config descriptor continues the setup in
				// onDescriptorWrite.
				descriptors.get(i).setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptors.get(i));
				System.out.println("+++++11 connect onServicesDiscovered: " +descriptors.get(i));
			}
		}
		Log.e("APP3","onServicesDiscovered " + lock.address);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorWrite(gatt, descriptor, status);

		System.out.println("+++++11 connect onDescriptorWrite: ");


		// Descriptors are recognised by comparing them with each characteristic's client config
		// descriptor. The version descriptor leads on to the history descriptors. The history
		// descriptor completes setup, so pendingData is sent and replaced by an empty array, and
		// the reconnect check no longer sees data waiting.
		if(gatt.getService(BleLockSession.SERVICE_UUID).getCharacteristic(BleLockSession.VERSION_UUID).getDescriptor(BleLockSession.CLIENT_CONFIG_UUID).equals(descriptor)){
			BluetoothGattCharacteristic gattCharacteristic = gatt.getService(BleLockSession.SERVICE_UUID).getCharacteristic(BleLockSession.HISTORY_UUID);
			System.out.println("+++++11 connect onDescriptorWrite: " +"if");
			gatt.setCharacteristicNotification(gattCharacteristic, true);
			List<BluetoothGattDescriptor> descriptors=gattCharacteristic.getDescriptors();
			for(int i=0;i<descriptors.size();i++){
				System.out.println("+++++11 connect onDescriptorWrite: " +i+ " : "+descriptors.get(i).getUuid());
				Log.w("Descriptor History" + i, "" + descriptors.get(i).getUuid());
				descriptors.get(i).setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptors.get(i));
			}
		} else if(gatt.getService(BleLockSession.SERVICE_UUID).getCharacteristic(BleLockSession.HISTORY_UUID).getDescriptor(BleLockSession.CLIENT_CONFIG_UUID).equals(descriptor)){
			Log.e("onDescriptorWrite", "write " + lock.address + "  XX:" + Arrays.toString(lock.pendingData));
			System.out.println("+++++11 connect onDescriptorWrite: " +"else");
			lock.notificationsEnabled = true;
			Log.e("APP3","write " + lock.address + "  XX:" + Arrays.toString(lock.pendingData));
			lock.onDataWrite(lock.pendingData);
			lock.pendingData = new byte[0];
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		Log.e("APP3", String.format("onCharacteristicRead: %s", characteristic.getUuid()) + "  " + lock.address);
		Log.w("Characterisic", "Read");
		if (BleLockSession.ACCESS_CODE_UUID.equals(characteristic.getUuid()))
		{
			Log.e("APP5","onCharacteristicRead characteristicsUUID_Unlock");
			byte[] array=characteristic.getValue();
			// The first byte maps inversely to keyResult: 0 gives 1 (not OK), 1 gives 0 (OK, and
			// the lock record is saved if it is new), and 2 gives 2 (blocked). Other values change
			// nothing.
			if (array != null && array.length > 0){
				if (array[0] == 0){
					lock.keyResult = 1;
					lock.broadcastAction(AppConstants.ACTION_LOCK_STATE_NOT_OK);
				}
				if (array[0] == 1){
					lock.keyResult = 0;
					lock.broadcastAction(AppConstants.ACTION_LOCK_STATE_OK);
					if (!lock.isSaved()){
						lock.saveLockRecord(lock.name, lock.device.getAddress(), lock.accessKey, lock.accessCode, lock.lockType, lock.delayText);
					}
				}
				if (array[0] == 2){
					lock.keyResult = 2; // blocked
					lock.broadcastAction(AppConstants.ACTION_LOCK_STATE_BLOCKED);
				}
			}
		}
		if (BleLockSession.NAME_UUID.equals(characteristic.getUuid()))
		{

		}
		if(BleLockSession.BATTERY_UUID.equals(characteristic.getUuid()))
		{

		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		Log.e("APP3", String.format("Characteristic changed: %s", characteristic.getUuid()) + "  " + lock.address);
		if (BleLockSession.ACCESS_CODE_UUID.equals(characteristic.getUuid()))
		{
			Log.e("APP5","onCharacteristicChanged characteristicsUUID_Unlock");
			byte[] array=characteristic.getValue();
			// Uses the same mapping as a read, but a change only sets keyResult and broadcasts
			// nothing.
			if (array != null && array.length > 0){
				Log.e("APP3", "" + array[0]);
				if (array[0] == 0)
					lock.keyResult = 1;
				if (array[0] == 1)
					lock.keyResult = 0;
				if (array[0] == 2)
					lock.keyResult = 2;
			}
		}

		if (BleLockSession.NAME_UUID.equals(characteristic.getUuid()))
		{

		}
		if(BleLockSession.BATTERY_UUID.equals(characteristic.getUuid()))
		{

		}
		if(BleLockSession.VERSION_UUID.equals(characteristic.getUuid()))
		{
			byte[] packet = characteristic.getValue();
			// A version packet needs at least two bytes. Byte 0 selects the part (0 battery, 1
			// unlock, 2 admin), byte 1 is the result or code, and byte 2 is an optional extra.
			if (packet == null || packet.length < 2) {
				return;
			}
			Log.e("APP3","d0: "+packet[0]);
			if(packet.length > 1){
				Log.e("APP3","d1: "+packet[1]);
			}
			if(packet.length > 2){
				Log.e("APP3","d2: "+packet[2]);
			}

			switch(packet[0]){
				case 0:
					//battery part
					lock.setBatteryLevel(packet[1]);
					break;
				case 1:
					//unlock part

					Log.e("APP4","address: "+lock.address+" 1:" +packet[1]+"  0:"+packet[0]+" lenght:"+packet.length);

					// Unlock reply codes: 1 accepted, 0 rejected, 3 blocked. Whether the admin or
					// the normal action is broadcast depends on adminUnlock, except for blocked,
					// which always sends the normal blocked action.
					if(packet[1] == 1){
						//success
						Log.d("ADMIN NOTIFY", "KEY OK");

						lock.keyResult = 0;
						if (lock.adminUnlock){
							lock.broadcastAction(AppConstants.ACTION_ADMIN_KEY_OK);
						} else {
							lock.broadcastAction(AppConstants.ACTION_LOCK_STATE_OK);
						}

						if (!lock.isSaved()){
							lock.saveLockRecord(lock.name, lock.device.getAddress(), lock.accessKey, lock.accessCode, lock.lockType, lock.delayText);
						}

					} else if(packet[1] == 0){
						Log.d("ADMIN NOTIFY", "KEY NOT OK");

						lock.keyResult = 1;
						// A rejected non-admin key of a saved lock removes the stored lock and its
						// credentials, so a failed key is not kept.
						if (lock.isSaved() && !lock.adminUnlock){
							lock.deleteLock(lock.getAddress());
							lock.setSaved(false);
							lock.clearCredentials();
						}

						if (lock.adminUnlock){
							lock.broadcastAction(AppConstants.ACTION_ADMIN_KEY_NOT_OK);
						} else {
							lock.broadcastAction(AppConstants.ACTION_LOCK_STATE_NOT_OK);
						}
					} else if(packet[1] == 3){
						//blocked
						Log.d("ADMIN NOTIFY", "KEY BLOCKED");
						lock.keyResult = 2;
						if (packet.length > 2) {
							// The block delay is taken from byte 2 only when it is present;
							// otherwise the previous value stays.
							lock.lockBlockDelay = packet[2];
						}
						if (lock.isSaved() && !lock.adminUnlock){
							lock.deleteLock(lock.getAddress());
							lock.setSaved(false);
							lock.clearCredentials();
						}

						lock.broadcastAction(AppConstants.ACTION_LOCK_STATE_BLOCKED);
					}
					// adminUnlock is cleared after any unlock reply, so the next reply counts as
					// non-admin unless it is set again.
					lock.adminUnlock = false;
					break;
				case 2:
					//admin part

					if(packet[1] == 4 && packet.length > 2){
						switch (packet[2]){
							case 1: lock.broadcastAction(AppConstants.ACTION_ADMIN_KEYS_ERROR); break;
							case 0: lock.saveLock(); lock.broadcastAction(AppConstants.ACTION_ADMIN_KEYS_SUCCESS); break;
							default: break;
						}
					} else if(packet[1] == 3 && packet.length > 2){
						switch (packet[2]){
							case 1:
								break;
							case 0:

								lock.writeValue(BleLockSession.SERVICE_UUID,BleLockSession.BATTERY_UUID,lock.commandBytes);

								lock.saveLock();
								break;
							default:
						}
					} else if(packet[1] == 0){
						lock.setDoorCode(0);
					} else if(packet[1] == 1){
						lock.setDoorCode(1);
					} else if(packet[1] == 2){
						lock.setDoorCode(10);
					} else if(packet[1] == 5 && packet.length > 2){
						lock.lockCode = packet[2];
					}

					lock.broadcastAction(AppConstants.ACTION_LOCK_STATE_UPDATED);
					break;
			}
		}


		if(BleLockSession.HISTORY_UUID.equals(characteristic.getUuid())) {
			byte[] historyBytes = characteristic.getValue();
			if (historyBytes == null || historyBytes.length == 0) {
				return;
			}
			// Header 0x65: byte 1 is the entry count N, unsigned. The queue gets N, N-1 … 0, so N=3
			// gives 3,2,1,0 and index 3 is requested first. A zero count only sets writeDone.
			if(historyBytes[0] == 0x65) {
				if (historyBytes.length < 2) {
					return;
				}
				Log.e("UUIDHistory", "No. of Entries:" + historyBytes[1]);
				// The queue is emptied before refilling, so indices from an earlier fetch cannot
				// mix into this one.
				lock.commandQueue.clear();
				int index = historyBytes[1] & 0xFF;
				while(index >= 0){
					lock.commandQueue.add((byte) index);
					index--;
				}

				// Entry counters and lastPacketId are reset before the new fetch's entries arrive
				// at parseResponse.
				lock.textParts = 0;
				lock.commandParts = 0;
				lock.timeParts = 0;
				lock.lastPacketId = -1;

				if((historyBytes[1] & 0xFF) > 0){
					// poll takes the head of the queue, the highest index N. The remaining indices
					// are requested from onCharacteristicWrite.
					lock.writeValue(BleLockSession.SERVICE_UUID, BleLockSession.HISTORY_UUID, lock.buildHistoryCommand(lock.commandQueue.poll()));
				}
				else
					lock.writeDone = true;
			}

			else
			{
				// Any packet without the 0x65 header is treated as an entry and parsed by the
				// session.
				lock.parseResponse(historyBytes);
			}
		}
		if(BleLockSession.FIRMWARE_REVISION_UUID.equals(characteristic.getUuid())){
			byte[] firmoutput = characteristic.getValue();
			if (firmoutput == null) {
				return;
			}
			byte[] firmwarerevisionbytes = new byte[8];
			// Copies at most 8 bytes; the trailing zeros a shorter value leaves are trimmed from the text.
			System.arraycopy(firmoutput,0,firmwarerevisionbytes,0,Math.min(firmoutput.length, firmwarerevisionbytes.length));
			lock.info = new String(firmwarerevisionbytes).trim();
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);

		// This write chain runs on write completions. After unlock, the phone number goes to
		// settings. After settings, the hex-decoded androidId goes to lock state. After lock
		// state, the code bytes go to the access code characteristic.
		if(characteristic.getUuid().equals(BleLockSession.UNLOCK_UUID))
		{
			lock.writeValue(BleLockSession.SERVICE_UUID,BleLockSession.SETTINGS_UUID,lock.getPhoneNumberBytes());
		}

		if(characteristic.getUuid().equals(BleLockSession.SETTINGS_UUID))
		{
			byte idBytes[] = BleLockSession.hexToBytes(lock.androidId);

			lock.writeValue(BleLockSession.SERVICE_UUID,BleLockSession.LOCK_STATE_UUID,idBytes);
		}


		if(characteristic.getUuid().equals(BleLockSession.LOCK_STATE_UUID))
		{
			// The code is 7 bytes. The access key bytes sit at the start, bytes 4 and 5 are set to
			// '0' after the copy, and byte 6 is '1' for unlock mode 3, '2' for mode 4, and 0
			// otherwise. For example, key "1234" with mode 3 gives "123400" followed by '1'.
			byte codeBytes[] = new byte[7];
			byte keyBytes[] = lock.accessKey.getBytes();
			System.arraycopy(keyBytes,0,codeBytes,0,keyBytes.length);
			codeBytes[4] = '0';
			codeBytes[5] = '0';

			if(lock.unlockMode == 3){
				codeBytes[6] = '1';
			} else if(lock.unlockMode == 4){
				codeBytes[6] = '2';
			}

			lock.writeValue(BleLockSession.SERVICE_UUID,BleLockSession.ACCESS_CODE_UUID,codeBytes);
		}

		// A failed access-code write during an admin unlock is retried through lock(accessCode).
		// For non-admin attempts a failure is not retried here.
		if(characteristic.getUuid().equals(BleLockSession.ACCESS_CODE_UUID) && status != BluetoothGatt.GATT_SUCCESS){
			if (lock.adminUnlock){
				lock.lock(lock.accessCode);
			}
		}


		if(characteristic.getUuid().equals(BleLockSession.NAME_UUID))
		{
			// A completed name write is followed by sending commandBytes to the battery
			// characteristic.
			lock.writeValue(BleLockSession.SERVICE_UUID,BleLockSession.BATTERY_UUID,lock.commandBytes);
		}

		if(characteristic.getUuid().equals(BleLockSession.OTA_CONTROL_UUID))
		{
			// Any completed OTA control write, including the closing 0x03, reports the update as
			// done.
			lock.broadcastAction(AppConstants.ACTION_LOCK_UPDATE_OK);
		}


		if(characteristic.getUuid().equals(BleLockSession.HISTORY_UUID))
		{
			// Each completed history write picks the next step. With the queue empty, the session
			// ready, no entries yet and writeDone not set, the count is requested with 0x65. With
			// indices still queued, the next one is requested; after N=3 this goes 2, 1, 0.
			// Otherwise writeDone is set and fetching stops.
			if (lock.commandQueue.isEmpty() && lock.ready && lock.historyList.size() == 0 && !lock.writeDone) {
				lock.writeValue(BleLockSession.SERVICE_UUID, BleLockSession.HISTORY_UUID, lock.buildHistoryCommand((byte) 0x65));
			}
			else if (!(lock.commandQueue.isEmpty()) && lock.ready && !lock.writeDone) {
				byte currentIndex = lock.commandQueue.poll();
				lock.writeValue(BleLockSession.SERVICE_UUID, BleLockSession.HISTORY_UUID, lock.buildHistoryCommand(currentIndex));
			}
			else{
				lock.writeDone = true;
				Log.e("APP3","history no entry left");
			}

		}

		if(BleLockSession.OTA_DATA_UUID.equals(characteristic.getUuid()))
		{
			// OTA goes in 16-byte chunks, one per completed OTA data write. A short final read leaves
			// the tail of this fresh buffer zero, and all 16 bytes are still sent. A read of -1
			// ends the transfer with 0x03.
			byte[] buffer = new byte[16];
			if (lock.firmware.read(buffer) > -1)
			{
				Log.d("LockGattCallBack", String.format("Writing OTA: %d/%d bytes", lock.firmware.getBytesRead(), lock.firmware.getSize()));
				lock.writeValue(BleLockSession.OTA_UUID, BleLockSession.OTA_DATA_UUID, buffer);

				// Show the progress to the user.
				lock.broadcastOtaProgress(false, lock.firmware.getProgress());
			}
			else
			{
				// End OTA.
				lock.writeValue(BleLockSession.OTA_UUID, BleLockSession.OTA_CONTROL_UUID, new byte[]{ 0x03 });
				// The firmware stream is closed once the end-of-transfer write has been issued.
				lock.firmware.close();

				// Notify user.
				lock.broadcastOtaProgress(true, -1);
				Log.d("LockGattCallBack", "OTA Write Completed.");
			}
		}
	}
}
