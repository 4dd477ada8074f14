import React, {useEffect, useState} from 'react';
import {AppRegistry, Button, DeviceEventEmitter, NativeModules, Text, View} from 'react-native';

const {BackgroundCameraModule} = NativeModules;

function App() {
  const [started, setStarted] = useState(BackgroundCameraModule.started());
  const [uid, setUid] = useState(null);

  useEffect(() => {
    const subscriptions = [
      DeviceEventEmitter.addListener('onServiceStatusChanged', setStarted),
      DeviceEventEmitter.addListener('onDriverUidDetected', setUid),
    ];
    return () => subscriptions.forEach(subscription => subscription.remove());
  }, []);

  return (
    <View>
      <Text>Decoder: {started ? 'running' : 'stopped'}</Text>
      <Text>Last UID: {uid ?? 'none'}</Text>
      <Button title="Start" onPress={() => BackgroundCameraModule.start()} />
      <Button title="Stop" onPress={() => BackgroundCameraModule.stop()} />
      {['AUTO', 'CAMERA_FRONT', 'CAMERA_BACK'].map(source => (
        <Button key={source} title={source} onPress={() => BackgroundCameraModule.changeCamera(source)} />
      ))}
    </View>
  );
}

AppRegistry.registerComponent('vlcapp', () => App);
