<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>ZIN</title></head>
<body><h1>ZIN WMS</h1></body></html>
