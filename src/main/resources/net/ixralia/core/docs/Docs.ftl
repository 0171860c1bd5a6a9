<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>${appName}</title>
</head>
<body>
<h1>${appName}</h1>
</body>
</html>
