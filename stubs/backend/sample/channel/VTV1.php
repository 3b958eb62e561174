[{"link":"http://localhost/pages/vtv1.php|get=0"}]
