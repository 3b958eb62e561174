vtv1-live	http://localhost/media/vtv1.m3u8|Mozilla/5.0 LetGo|http://localhost/vtv1|ref=0
