[{"link":"http://localhost/media/gone.m3u8|113|hdv=0"},{"link":"http://localhost/media/vtv3.m3u8|Mozilla/5.0 LetGo|hdv=0"}]
